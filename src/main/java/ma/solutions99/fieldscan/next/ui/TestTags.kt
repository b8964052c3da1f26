/*
 * Holds the string identifiers that Compose UI tests use to find nodes through testTag, so screens
 * and tests refer to one shared constant instead of repeating literals. Each constant's value is
 * its own name in lower case, and a name's prefix groups it by area. Renaming a value breaks any
 * test that matches the old string directly.
 */
package ma.solutions99.fieldscan.next.ui

/**
 * Stable `testTag` identifiers for Compose UI tests.
 */
object TestTags {
    const val REVIEW_TITLE = "review_title"
    const val REVIEW_DONE = "review_done"
    const val LIBRARY_TITLE = "library_title"
    const val LIBRARY_IMPORT = "library_import"
    const val LIBRARY_ABOUT = "library_about"
    const val LIBRARY_VERIFY = "library_verify"
    const val LIBRARY_NEW_SCAN = "library_new_scan"
    const val PROOF_RESULT = "proof_result"
    const val QR_SCAN = "qr_scan"

    /**
     * Capture controls: the shutter, finishing, and the batch and auto toggles.
     */
    const val CAMERA_HINT = "camera_hint"
    const val CAMERA_SHUTTER = "camera_shutter"
    const val CAMERA_DONE = "camera_done"
    const val CAMERA_BATCH = "camera_batch"
    const val CAMERA_AUTO = "camera_auto"

    /**
     * States shown when the in-app camera can't be used, alongside the close control.
     */
    const val CAMERA_CLOSE = "camera_close"
    const val CAMERA_UNAVAILABLE = "camera_unavailable"
    const val CAMERA_SYSTEM_APP = "camera_system_app"

    /**
     * Crop screen actions; CROP_AREA tags the adjustable region itself, not a button.
     */
    const val CROP_APPLY = "crop_apply"
    const val CROP_UNDO = "crop_undo"
    const val CROP_DISCARD = "crop_discard"
    const val CROP_CLOSE = "crop_close"
    const val CROP_CURVES = "crop_curves"
    const val CROP_AREA = "crop_area"

    const val ABOUT_BACK = "about_back"
    const val ABOUT_PUBLISHER = "about_publisher"
    const val ABOUT_CHECK_UPDATES = "about_check_updates"
    const val ABOUT_UPDATE_STATUS = "about_update_status"
    const val ABOUT_AUTO_UPDATES = "about_auto_updates"

    /**
     * Tags for the OCR language and page export choices, outside the grouped screens.
     */
    const val OCR_LANGUAGES = "ocr_languages"
    const val EXPORT_PAGES = "export_pages"

    /** Tag for a look option, `look_<name>`. */
    fun look(name: String): String = "look_$name"
}
