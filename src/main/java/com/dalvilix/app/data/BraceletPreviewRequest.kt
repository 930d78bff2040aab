package com.dalvilix.app.data

/** Body of the bracelet preview: the code to check. */
data class BraceletPreviewRequest(val code: String = "")
