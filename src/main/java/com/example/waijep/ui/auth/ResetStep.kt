/*
 * Orders the stages of the password-reset flow, from entering the email through to completion.
 */
package com.example.waijep.ui.auth

internal enum class ResetStep { EMAIL, CODE, NEW_PASSWORD, DONE }
