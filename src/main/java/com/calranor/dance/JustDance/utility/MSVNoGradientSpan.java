package com.calranor.dance.JustDance.utility;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Span permettant de désactiver le dégradé et l'ombre dans les couleurs de texte
 * 
 *
 */
public class MSVNoGradientSpan extends CharacterStyle implements UpdateAppearance {

    /**
     * Annule le dégradé dans un CharSequence
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        // With no shader, the text is drawn in the paint's plain colour. UpdateAppearance marks
        // the span as changing appearance only, not layout.
        tp.setShader(null);

        // le NoGradient désactivant le dégradé, l'ombre est aussi retirée
        tp.clearShadowLayer();
    }

}
