/*
 * Keeps an ordered list of PictureResource wrappers around pictures, with adding, lookup, removal,
 * popping from the front and summing of sizes. Lookups by Picture (remove, has, getByPictureId)
 * match on picture id rather than object identity. Adding never checks for duplicates, so one
 * picture can be queued twice.
 */
package com.quarolin.lite.upload;

import com.quarolin.lite.entity.Picture;

import java.util.LinkedList;
import java.util.List;

public class UploadQueue {
    LinkedList<PictureResource> resources;

    public UploadQueue() {
        resources = new LinkedList<>();
    }
    
    // Wrap the picture in a resource and add it
    public PictureResource add(Picture picture) {
        // Unlike addAll, an IllegalArgumentException from the PictureResource constructor is not
        // caught here and reaches the caller.
        PictureResource resource = new PictureResource(picture);
        resources.add(resource);
        return resource;
    }
    
    public PictureResource add(PictureResource resource) {
        // A null resource is not queued but is still returned, so callers get back exactly what
        // they passed.
        if (resource != null) {
            resources.add(resource);
        }
        return resource;
    }
    
    /**
     * A picture whose wrapper constructor throws IllegalArgumentException is logged and skipped,
     * and the rest are still queued.
     */
    public void addAll(List<Picture> pictures) {
        for (Picture p : pictures) {
            try {
                add(new PictureResource(p));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean hasItems() {
        return resources.size()>0;
    }

    public PictureResource peekFirst() {
        return resources.peekFirst();
    }

    public void remove(int index) {
        resources.remove(index);
    }

    /**
     * Linear scan by id; only the first match is removed, and an id not in the queue leaves it
     * unchanged.
     */
    public void remove(Picture picInstance) {
        // Search for item with same picId
        int foundId = -1;
        for(int i=0;i<resources.size();i++) {
            if(resources.get(i).getPicture().getId() == picInstance.getId()) {
                foundId = i;
                break;
            }
        }
        if(foundId > -1) {
            resources.remove(foundId);
        }
    }

    public void remove(Resource resInstance) {
        resources.remove(resInstance);
    }

    public boolean has(Picture pictureToCheck) {
        for(PictureResource resource:resources) {
            if(resource.getPicture().getId()==pictureToCheck.getId()) return true;
        }
        return false;
    }

    public void clear() {
        resources.clear();
    }

    public PictureResource pop() {
        // LinkedList.pop throws NoSuchElementException on an empty queue, while peekFirst returns
        // null instead.
        return resources.pop();
    }

    public long totalContentSize() {
        // Recomputed from every resource's getSize on each call; an empty queue gives 0.
        long sum = 0;
        for(Resource res:resources) {
            sum += res.getSize();
        }
        return sum;
    }

    public boolean hasMoreUploads() {
        return hasItems();
    }

    public int getCount() {
        return resources.size();
    }

    public PictureResource getByPictureId(int pictureId) {
        for(PictureResource resource : resources) {
            if(resource.getPicture().getId() == pictureId) {
                return resource;
            }
        }
        // Null when no queued picture has this id; with duplicates the first match wins.
        return null;
    }
}
