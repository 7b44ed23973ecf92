/*
 * Holds the seven text fields of one knowledge item and carries them between activities as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in the same order, and
 * CREATOR is how Android rebuilds the item from an intent extra.
 */
package hl.doctor.knowledge.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 知识条目 from the knowledge reply: id is the server's fileid, image its picture (a video URL
 * when style is "1", which marks a video).
 */
public class Knowledge implements Parcelable {

    private String id;
    private String author;
    private String title;
    private String time;
    private String type;
    private String image;
    private String style;

    /**
     * Leaves every field null until the setters fill it.
     */
    public Knowledge() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. A Parcel is positional, so adding,
     * removing or swapping a field on one side only shifts every later value.
     */
    protected Knowledge(Parcel in) {
        id = in.readString();
        author = in.readString();
        title = in.readString();
        time = in.readString();
        type = in.readString();
        image = in.readString();
        style = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(author);
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(type);
        dest.writeString(image);
        dest.writeString(style);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels a Knowledge, so
     * it must keep that name.
     */
    public static final Creator<Knowledge> CREATOR = new Creator<Knowledge>() {
        @Override
        public Knowledge createFromParcel(Parcel in) {
            return new Knowledge(in);
        }

        @Override
        public Knowledge[] newArray(int size) {
            return new Knowledge[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
