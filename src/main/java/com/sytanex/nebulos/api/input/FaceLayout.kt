package com.sytanex.nebulos.api.input

/** How a controller labels its four face buttons (see [InputProfile.standard]). */
enum class FaceLayout { XBOX, LABELED, NINTENDO, PLAYSTATION }
