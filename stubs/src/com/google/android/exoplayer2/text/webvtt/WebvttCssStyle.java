// Stand-in for ExoPlayer 2.11's WebvttCssStyle: a style rule of a WebVTT STYLE block; the app hands parseCue an empty list, so none is applied.
package com.google.android.exoplayer2.text.webvtt;

public final class WebvttCssStyle {}
