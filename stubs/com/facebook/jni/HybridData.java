// Stand-in for fbjni's HybridData (fbjni is not served): the type of the native peer that React
// Native's JNI-backed classes hold. Their peers are native code, which does not run here: a stand-in
// shadow (ShadowHermesInstance) hands out an empty one, and no member of it is called.
package com.facebook.jni;

public class HybridData {}
