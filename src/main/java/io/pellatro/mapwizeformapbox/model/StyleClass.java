/*
 * Holds one named style class from a style sheet: fill and stroke colors, their opacities and a
 * stroke width. Unlike Style, the numbers are primitive floats, so none can be null. It has no
 * setters and is not parcelable, so every value is fixed by the constructor.
 */
package io.pellatro.mapwizeformapbox.model;

public class StyleClass {

    private String uniqId;
    private String name;
    private float fillOpacity;
    private String fillColor;
    private float strokeOpacity;
    private float strokeWidth;
    private String strokeColor;

    public StyleClass(String uniqId, String name, float fillOpacity, String fillColor, float strokeOpacity, float strokeWidth, String strokeColor) {
        this.uniqId = uniqId;
        this.name = name;
        this.fillOpacity = fillOpacity;
        this.fillColor = fillColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public float getFillOpacity() {
        return fillOpacity;
    }

    public String getName() {
        return name;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getUniqId() {
        return uniqId;
    }

    /**
     * Prints every field, with colors and ids quoted and numbers as float text.
     */
    @Override
    public String toString() {
        return "StyleClass{" +
                "uniqId='" + uniqId + '\'' +
                ", name='" + name + '\'' +
                ", fillOpacity=" + fillOpacity +
                ", fillColor='" + fillColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                ", strokeColor='" + strokeColor + '\'' +
                '}';
    }
}
