package com.calranor.dance.JustDance.utility;

public class MSVMath {

    /**
     * Retourne le réel <code>value</code> arrondi à <code>decimal</code>
     * décimales après la virgule
     */
    public static double round(double value, int decimal) {
        // The value is scaled, rounded to the nearest whole number, then scaled back. For example,
        // round(3.14159, 2) gives 314.159, which rounds to 314, then 3.14.
        double shift = Math.pow(10, decimal);
        return Math.round(value * shift) / shift;
    }

    /**
     * Retourne le réel <code>value</code> limité entre les bornes données
     */
    public static double clamp(double value, double min, double max) {
        // If min is greater than max, the result is always max.
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Retourne l'entier <code>value</code> limité entre les bornes données
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Pas d'easing, interpolation linéaire
     */
    public static float noEasing(float t, float b, float c, float d) {
        return c * (t / d) + b;
    }

    /**
     * Easing polynomial personnalisé
     *
     */
    public static float customEasing(float t_,float b_,float c_, float d_) {
        float t = t_; float b = b_; float c = c_; float d = d_;
        // t /= d runs first, so every later t is the normalised time. The coefficients sum to 1,
        // so t = 0 gives b and t = d gives b + c.
        return c*(0.25f*(t/=d)+-2.1f*t*t*t+0.9f   *t*t+1.45f*t*t*t*t+0.5f*t*t*t*t*t) + b;
    }

    /**
     * Easing "out quintic" personnalisé
     *
     */
    public static float outQuinticCustom(float t_, float b_, float c_, float d_) {
        float t = t_; float b = b_; float c = c_; float d = d_;
        // The coefficients sum to 1 (3.95 - 8.1 + 10.595 - 7.8425 + 2.3975), so t = d ends exactly
        // at b + c.
        return c*(3.95f*(t/=d)+-8.1f*t*t+10.595f*t*t*t+-7.8425f*t*t*t*t+2.3975f*t*t*t*t*t) + b;
    }

}
