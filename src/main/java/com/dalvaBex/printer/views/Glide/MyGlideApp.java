/*
 * Declares an empty subclass of AppGlideModule, so all of its behavior is inherited.
 */
package com.dalvaBex.printer.views.Glide;

import com.bumptech.glide.module.AppGlideModule;

public class MyGlideApp extends AppGlideModule {
}
