package us.evnovik.lisa.endpoint.app.biosig

/** One screen of MainActivity for each gate state (see [BiosigGateController]). */
enum class BiosigGateState {
    FINGERPRINT,
    DRIVE_CHECK,
    ENROLL,
    AUTH,
    FRIEND_LOGIN,
    AUTHENTICATED,
}
