/** Stand-in for MPAndroidChart's Legend: only its on/off switch (the stand-in chart draws none). */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
