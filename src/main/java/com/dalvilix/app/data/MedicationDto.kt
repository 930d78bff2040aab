package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

/** Medication as emitted by the live API (key: `emergency_relevant`). */
data class MedicationDto(
    val name: String = "",
    val dose: String = "",
    val frequency: String = "",
    val notes: String = "",
    @SerializedName("emergency_relevant") val emergencyRelevant: Int = 0,
)
