/*
 * Mutable holder grouping two lists of byte arrays, a FaceBounds and an image path string; setters
 * store the given references and getters return them as they are, so a list passed in is shared
 * with whoever reads it back.
 */
package com.obdetro.react.modules.facepp;

import java.util.List;

/**
 * face data 的帧数据
 *
 */
public class FaceFrameData {
    // 捕获的快照数据的集合
    private List<byte[]> images;

    private List<byte[]> previews;

    /**
     * 人脸的坐标集合
     */
    private FaceBounds bounds;

    private String imagePath;

    public List<byte[]> getImages() {
        return images;
    }

    public void setImages(List<byte[]> images) {
        this.images = images;
    }

    public List<byte[]> getPreviews() {
        return previews;
    }

    public void setPreviews(List<byte[]> previews) {
        this.previews = previews;
    }

    public FaceBounds getBounds() {
        return bounds;
    }

    public void setBounds(FaceBounds bounds) {
        this.bounds = bounds;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
