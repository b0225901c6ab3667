package kd.sdk.plugin;

/** Stand-in for the platform's marker of a plug-in class. */
public interface Plugin {
}
