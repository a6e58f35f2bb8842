package us.evnovik.lisa.endpoint.app.biosig

/** Enrollment status that decides whether MainActivity raises the MIAB prompt. */
data class MiabStatusResponse(val enrolled: Boolean)
