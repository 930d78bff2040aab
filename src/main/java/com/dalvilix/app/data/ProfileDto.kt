/*
 * Holds one profile record for JSON exchange through Gson, with no behavior of its own. Each
 * @SerializedName ties a Kotlin property to its snake_case key, and properties without the
 * annotation use their own names as keys.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Kotlin also generates a no-argument constructor, which Gson
 * uses, so a key absent from the JSON keeps its default here. Strings and lists default to empty,
 * and the qr, public_url, photo_url and last_scan_at fields default to null. The avatar, template
 * and language keys default to avatar-01, clasica and es. The Int flags default to is_active 0 and
 * the three show_ flags 1, and they are read as plain numbers, not booleans.
 */
data class ProfileDto(
    val uuid: String = "",
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("birth_date") val birthDate: String = "",
    @SerializedName("blood_type") val bloodType: String = "",
    val allergies: List<String> = emptyList(),
    @SerializedName("emergency_phone") val emergencyPhone: String = "",
    @SerializedName("emergency_contact_name") val emergencyContactName: String = "",
    @SerializedName("emergency_contact_relationship") val emergencyContactRelationship: String = "",
    @SerializedName("secondary_contact_name") val secondaryContactName: String = "",
    @SerializedName("secondary_contact_phone") val secondaryContactPhone: String = "",
    @SerializedName("doctor_name") val doctorName: String = "",
    @SerializedName("doctor_phone") val doctorPhone: String = "",
    @SerializedName("conditions_details") val conditionsDetails: String = "",
    val conditions: List<String> = emptyList(),
    val medications: List<MedicationDto> = emptyList(),
    val devices: List<String> = emptyList(),
    @SerializedName("devices_notes") val devicesNotes: String = "",
    @SerializedName("assistance_instructions") val assistanceInstructions: String = "",
    @SerializedName("qr_code") val qrCode: String? = null,
    @SerializedName("qr_hash") val qrHash: String? = null,
    @SerializedName("qr_status") val qrStatus: String? = null,
    @SerializedName("public_url") val publicUrl: String? = null,
    @SerializedName("is_active") val isActive: Int = 0,
    @SerializedName("avatar_key") val avatarKey: String = "avatar-01",
    @SerializedName("template_key") val templateKey: String = "clasica",
    @SerializedName("photo_url") val photoUrl: String? = null,
    @SerializedName("preferred_language") val preferredLanguage: String = "es",
    @SerializedName("show_photo") val showPhoto: Int = 1,
    @SerializedName("show_medical_data") val showMedicalData: Int = 1,
    @SerializedName("show_contact_data") val showContactData: Int = 1,
    @SerializedName("scan_count") val scanCount: Int = 0,
    @SerializedName("last_scan_at") val lastScanAt: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = ""
)
