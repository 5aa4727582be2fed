package flipboard.gui;

import android.webkit.WebChromeClient;

/**
 * The chrome client the app's web views take; screens subclass it for the page events they show
 * (load progress, video playback).
 */
public class FLWebChromeClient extends WebChromeClient {
}
