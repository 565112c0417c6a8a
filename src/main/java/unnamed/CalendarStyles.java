/*
 * Reads the theme's Material calendar style once and turns its entries into styles for day and
 * year cells plus a Paint for range fills. The constructor does all the work: it resolves the
 * style, reads each attribute from one TypedArray, then recycles it, so every field is final and
 * fixed after construction.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;

import com.google.android.material.R;
import com.google.android.material.datepicker.MaterialCalendar;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

public final class CalendarStyles {

    public final Paint rangeFillPaint;

    public final ItemStyle dayStyle;

    public final ItemStyle dayInvalidStyle;

    public final ItemStyle daySelectedStyle;

    public final ItemStyle dayTodayStyle;

    public final ItemStyle yearStyle;

    public final ItemStyle yearSelectedStyle;

    public final ItemStyle yearTodayStyle;

    public CalendarStyles(Context context) {
        // resolveOrThrow fails when the theme does not define materialCalendarStyle, so a theme
        // that sets it is a precondition for building this object.
        TypedArray attributes = context.obtainStyledAttributes(MaterialAttributes.resolveOrThrow(context, R.attr.materialCalendarStyle, MaterialCalendar.class.getCanonicalName()), R.styleable.MaterialCalendar);
        // A style attribute left unset reads as resource id 0, which is passed to ItemStyle.create
        // as it is.
        this.dayStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_dayStyle, 0));
        this.dayInvalidStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_dayInvalidStyle, 0));
        this.daySelectedStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_daySelectedStyle, 0));
        this.dayTodayStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_dayTodayStyle, 0));
        ColorStateList rangeFillColor = MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialCalendar_rangeFillColor);
        this.yearStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_yearStyle, 0));
        this.yearSelectedStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_yearSelectedStyle, 0));
        this.yearTodayStyle = ItemStyle.create(context, attributes.getResourceId(R.styleable.MaterialCalendar_yearTodayStyle, 0));
        Paint paint = new Paint();
        this.rangeFillPaint = paint;
        // Only the default color of the state list is used; per-state colors are dropped.
        paint.setColor(rangeFillColor.getDefaultColor());
        // Recycling has to come after the last read, because a TypedArray cannot be read once it
        // is recycled.
        attributes.recycle();
    }

}
