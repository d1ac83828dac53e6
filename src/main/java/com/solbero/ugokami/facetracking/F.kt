package com.solbero.ugokami.facetracking

/** A small vector or box of floats, as the face geometry passes them around. */
typealias F = FloatArray
