/*
 * Lists the four states a permission request can be in.
 */
package com.lorrotra.assistant

enum class PermState { CHECKING, GRANTED, DENIED, PERMANENT }
