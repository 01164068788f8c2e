/** Stand-in for MPAndroidChart's Description: only its on/off switch (the stand-in chart draws none). */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
