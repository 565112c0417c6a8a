package unnamed;

import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.TooltipCompat;

/**
 * Sets a tooltip on a view.
 *
 * View.setTooltipText() only exists on API 26+.
 * Below that, TooltipCompat is used.
 */
public class TooltipHelper
{
	public static void setTooltip(View v, CharSequence tooltipText)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The API 26 call sits in its own class, so that class is only loaded after this
			// version check passes.
			TooltipApi26.setTooltip(v, tooltipText);
		}
		else
		{
			// Devices below API 26 use TooltipCompat instead.
			TooltipCompat.setTooltipText(v, tooltipText);
		}
	}

	public static class TooltipApi26
	{
		public static void setTooltip(View v, CharSequence tooltipText)
		{
			v.setTooltipText(tooltipText);
		}
	}
}
