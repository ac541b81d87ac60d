/*
 * Receives events from MSVChromeCastManager. roomNumberReceived gets each incoming message string,
 * chromecastDidComeOnline and chromecastDidGoOffline follow non-default route changes, and
 * chromecastConnectionFailed gets an error text.
 */
package com.calranor.dance.JustDance.chromecast;

public interface MSVChromeCastManagerCallback
{
   // * interface method declarations ******************************************************************************************************
   //*****************************************************************************************************************************************

   public void roomNumberReceived(String message);

   public void chromecastDidComeOnline();

   public void chromecastDidGoOffline();

   public void chromecastConnectionFailed (String error);
}
