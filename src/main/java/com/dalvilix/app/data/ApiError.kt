/*
 * Code and message inside the envelope's error; apiCall substitutes its own when blank.
 */
package com.dalvilix.app.data

data class ApiError(val code: String = "", val message: String = "")
