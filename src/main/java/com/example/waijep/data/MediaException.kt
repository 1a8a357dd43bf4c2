/*
 * Plain Exception subclass that carries only a message string.
 */
package com.example.waijep.data

class MediaException(message: String) : Exception(message)
