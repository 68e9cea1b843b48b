package app.util;

/** The app-wide preferences holder AdManager keeps in AdManager.settings; nothing reads it yet. */
public class Preferences {
}
