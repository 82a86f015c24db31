/*
 * Empty subclass of the scanner library's capture screen, handed to the barcode scan launcher.
 */
package com.galteno.aoneappwv1;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
