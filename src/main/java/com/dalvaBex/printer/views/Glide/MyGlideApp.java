/*
 * Declares an empty subclass of a_2, so all of its behavior is inherited.
 */
package com.dalvaBex.printer.views.Glide;

import A0.a_2;

public class MyGlideApp extends a_2 {
}
