package hl.doctor.manager.music;

/**
 * 本地音乐: display name, duration in ms and file path, from MediaStore.
 */
public class MusicInfo {

    private String musicName;
    private int duration;
    private String path;

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
