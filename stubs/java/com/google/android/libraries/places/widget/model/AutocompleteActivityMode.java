// Stand-in for the Places SDK (a Google server, not reachable here): how the picker shows; the stand-in has one look.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
