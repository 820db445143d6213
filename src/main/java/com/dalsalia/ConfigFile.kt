/*
 * Saves a BraviaConfig as bravia.xml in the public Documents directory and loads it back. write
 * builds a DOM with a bravia root holding one child element per field, then writes it out
 * indented. read parses the same file and picks each field by tag name through text. Failures on
 * either side are caught: read falls back to defaults, while write returns false.
 */
package com.dalsalia

import android.os.Environment
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

object ConfigFile {

    val file: File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        "bravia.xml"
    )

    fun read(): BraviaConfig {
        // A missing file gives all-default settings without trying to parse.
        if (!file.exists()) return BraviaConfig()
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            // The file lives in shared storage, so refuse DTDs and entity expansion where supported
            try {
                // Parsers that do not know this feature throw here, and the empty catch lets
                // parsing go on without it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (_: Exception) {}
            factory.isExpandEntityReferences = false
            val doc: Document = factory
                .newDocumentBuilder()
                .parse(file)
            doc.documentElement.normalize()
            BraviaConfig(
                enabled = text(doc, "enabled").equals("true", ignoreCase = true),
                ip1 = text(doc, "ip1").ifEmpty { "0.0.0.0" },
                ip2 = text(doc, "ip2").ifEmpty { "0.0.0.0" },
                ip3 = text(doc, "ip3").ifEmpty { "0.0.0.0" },
                psk = text(doc, "psk").ifEmpty { "0" }
            )
        } catch (e: Exception) {
            // Malformed XML or a read error throws away the whole file, including any fields that
            // did parse.
            BraviaConfig()
        }
    }

    /** Returns false when the file could not be written. */
    fun write(config: BraviaConfig): Boolean {
        return try {
            // The result of mkdirs is ignored. If the directory still does not exist, the
            // transform below throws and write returns false.
            file.parentFile?.mkdirs()

            val doc: Document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .newDocument()

            val root = doc.createElement("bravia")
            doc.appendChild(root)

            child(root, doc, "enabled", config.enabled.toString())
            child(root, doc, "ip1", config.ip1)
            child(root, doc, "ip2", config.ip2)
            child(root, doc, "ip3", config.ip3)
            child(root, doc, "psk", config.psk)

            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")
            transformer.transform(DOMSource(doc), StreamResult(file))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Takes the first element with this tag anywhere in the document and trims its text. An absent
     * tag gives an empty string.
     */
    private fun text(doc: Document, tag: String): String =
        doc.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""

    private fun child(parent: Element, doc: Document, tag: String, value: String) {
        val el = doc.createElement(tag)
        el.textContent = value
        parent.appendChild(el)
    }
}
