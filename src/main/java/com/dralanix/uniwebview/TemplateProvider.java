package com.dralanix.uniwebview;

/**
 * Returns the shared template.
 */
public abstract class TemplateProvider {
    public static final Template getInstance() { 
        // Returns the one static template, not a new object per call.
        return Template.shared;
    }
}
