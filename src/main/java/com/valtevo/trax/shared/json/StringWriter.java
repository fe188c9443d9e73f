package com.valtevo.trax.shared.json;

/**
 * The Writer that JSONStringer collects its text in.
 */
public class StringWriter extends java.io.StringWriter {
}
