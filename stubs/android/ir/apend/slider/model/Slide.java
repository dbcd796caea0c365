// Stand-in for the ir.apend.slider library's Slide model (the library is not served): one image
// page of a Slider.
package ir.apend.slider.model;

public class Slide {
    private final int id;
    private final String imageUrl;
    private final int cornerRadius;

    public Slide(int id, String imageUrl, int cornerRadius) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.cornerRadius = cornerRadius;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }
}
