package se.selronex.takt.core.metrics

// What MotionGate tells the caller to do: pause or resume.
enum class MotionTransition { PAUSE, RESUME }
