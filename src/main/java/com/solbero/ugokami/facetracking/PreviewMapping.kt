package com.solbero.ugokami.facetracking

/**
 * Maps points from the camera frame onto the preview view, which shows the upright frame
 * scaled to fill the view and centred, with any overflow cropped.
 */
object PreviewMapping {
    /**
     * The live camera view's mapping, for landmarks already in the upright frame, given
     * normalised to [0,1]. The scale is the fill-centre factor: the larger of the two ratios.
     */
    fun mapUpright(u: Float, v: Float, width: Int, height: Int, viewW: Float, viewH: Float, out: FloatArray) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The larger ratio fills the view and crops the overflow. For a 480×640 frame in a
        // 1080×1920 view the ratios are 2.25 and 3.0, so the scale is 3.0, the frame shows at
        // 1440×1920, and 180 px are cut from each side.
        val scale = maxOf(viewW / w, viewH / h)
        out[0] = (viewW - w * scale) * 0.5f + u * w * scale
        out[1] = (viewH - h * scale) * 0.5f + v * h * scale
    }

    /**
     * Places a landmark given normalised in the upright frame (`sensorW`×`sensorH` turned by
     * [uprightTurn]) onto the preview. The horizontal flip is applied in the upright frame, whose
     * dimensions are swapped against the sensor's whenever [uprightTurn] is sideways, and the
     * point is then turned back into sensor pixels and mapped with [shownTurn], mirrored.
     */
    fun mapHand(
        u: Float,
        v: Float,
        sensorW: Int,
        sensorH: Int,
        uprightTurn: Int,
        shownTurn: Int,
        viewW: Float,
        viewH: Float,
        out: FloatArray,
    ) {
        val sw = sensorW.toFloat()
        val sh = sensorH.toFloat()
        val turn = Orientation.norm(uprightTurn)
        // A 90 or 270 turn swaps width and height, so a 640×480 sensor is 480×640 upright.
        val uprightW = if (turn == 90 || turn == 270) sh else sw
        val uprightH = if (turn == 90 || turn == 270) sw else sh
        // The flip is 1 − u across the upright width, applied before turning back to sensor
        // pixels.
        val sensor = Place.sensorOf((1f - u) * uprightW, v * uprightH, sw, sh, turn)
        map(sensor[0], sensor[1], sensorW, sensorH, shownTurn, viewW, viewH, true, out)
    }

    fun map(
        x: Float,
        y: Float,
        width: Int,
        height: Int,
        rotationDegrees: Int,
        viewW: Float,
        viewH: Float,
        mirror: Boolean,
        out: FloatArray,
    ) {
        val upright = Place.upright(x, y, width.toFloat(), height.toFloat(), rotationDegrees)
        val iw = upright[2]
        val ih = upright[3]
        // Mirroring happens after turning upright, across the upright width.
        val mx = if (mirror) iw - upright[0] else upright[0]
        val my = upright[1]

        val scale = maxOf(viewW / iw, viewH / ih)
        out[0] = (viewW - iw * scale) * 0.5f + mx * scale
        out[1] = (viewH - ih * scale) * 0.5f + my * scale
    }
}
