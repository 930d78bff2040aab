package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

// ── Create profile request ──────────

data class CreateProfileRequest(
    @SerializedName("bracelet_code") val braceletCode: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("birth_date") val birthDate: String = "",
    @SerializedName("blood_type") val bloodType: String = "",
    val allergies: List<String> = emptyList(),
    // Emergency contact
    @SerializedName("emergency_phone") val emergencyPhone: String,
    @SerializedName("emergency_contact_name") val emergencyContactName: String = "",
    @SerializedName("emergency_contact_relationship") val emergencyContactRelationship: String = "",
    @SerializedName("emergency_contact_preference") val emergencyContactPreference: String = "",
    @SerializedName("secondary_contact_name") val secondaryContactName: String = "",
    @SerializedName("secondary_contact_phone") val secondaryContactPhone: String = "",
    @SerializedName("doctor_name") val doctorName: String = "",
    @SerializedName("doctor_phone") val doctorPhone: String = "",
    // Clinical details
    val conditions: List<String> = emptyList(),
    val devices: List<String> = emptyList(),
    @SerializedName("conditions_details") val conditionsDetails: String = "",
    @SerializedName("devices_notes") val devicesNotes: String = "",
    @SerializedName("assistance_instructions") val assistanceInstructions: String = "",
    // Customization
    @SerializedName("avatar_key") val avatarKey: String = "avatar-01",
    @SerializedName("template_key") val templateKey: String = "clasica",
    @SerializedName("show_photo") val showPhoto: Boolean = true,
    @SerializedName("show_medical_data") val showMedicalData: Boolean = true,
    @SerializedName("show_contact_data") val showContactData: Boolean = true,
    @SerializedName("preferred_language") val preferredLanguage: String = "es",
)
