package com.dalsalia
