package com.sytanex.nebulos.api;

public final class R {

	private R() {
	}

	public static final class drawable {
		public static int nebulos_chip = 0x7f080159;

		private drawable() {
		}
	}

	public static final class font {
		public static int nebulos_silkscreen = 0x7f090001;

		private font() {
		}
	}
}
