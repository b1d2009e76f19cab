package com.quavora.misc;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Calendario {
	// Fecha y hora de hoy para las lineas del log
	public static String getToday() {
		// A new formatter on each call, as SimpleDateFormat is not thread-safe; uses the local
		// time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
