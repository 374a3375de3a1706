package com.mireren.onplay;

/**
 * Dummy class to trigger enabling Data Binding from the app project.
 */
public class DataBindingTriggerClass {
}
