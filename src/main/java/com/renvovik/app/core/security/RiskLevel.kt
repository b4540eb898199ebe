/*
 * Three risk grades, declared in order from lowest to highest.
 */
package com.renvovik.app.core.security

/** 风险等级 */
enum class RiskLevel {
    LOW,
    MEDIUM,
    HIGH
}
