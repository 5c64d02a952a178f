package com.quarolin.lite.models;

import com.quarolin.lite.App;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchRefusedPicturesEvent;
import com.quarolin.lite.events.FetchUnfinishedPicturesEvent;
import com.quarolin.lite.events.LoadedPicturesEvent;
import com.quarolin.lite.events.LoadedRefusedPicturesEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.standin.Agency;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OfflinePicturesManagerTest {

    public static class Loaded {
        final List<LoadedPicturesEvent> events = new ArrayList<>();

        @Subscribe
        public void refused(LoadedRefusedPicturesEvent event) {
            events.add(event);
        }

        @Subscribe
        public void unfinished(LoadedUnfinishedPicturesEvent event) {
            events.add(event);
        }
    }

    @Test
    public void listsAreCachedPageByPage() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        List<Integer> newestFirst = new ArrayList<>();
        for (int i = 1; i <= 22; i++) {
            int id = StandIn.upload(account, "rock" + i + ".jpg");
            StandIn.submit(id, "Rock " + i);
            agency.refuse(id, "Noise");
            newestFirst.add(0, id);
        }
        Loaded loaded = load(new FetchRefusedPicturesEvent(1, 20, false), new FetchRefusedPicturesEvent(2, 20, false));

        RefusedPicturesOfflineManager cache = RefusedPicturesOfflineManager.getInstance();
        assertEquals(22, cache.getListCount());
        assertEquals(newestFirst.subList(0, 20), serverIds(cache.getOfflinePictures(1, 20)));
        assertEquals(newestFirst.subList(20, 22), serverIds(cache.getOfflinePictures(2, 20)));

        // With the stand-in stopped the whole cached list comes back as one page, with its count.
        StandIn.standInReachable(false);
        try {
            load(loaded, new FetchRefusedPicturesEvent(1, 20, false));
        } finally {
            StandIn.standInReachable(true);
        }
        assertEquals(newestFirst, serverIds(loaded.events.get(2).getPictures()));
        assertEquals(22, loaded.events.get(2).getTotalCount());
    }

    @Test
    public void localPicturesLeadTheFirstPage() throws Exception {
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        int mist = StandIn.upload(account, "mist.jpg");
        int haze = StandIn.upload(account, "haze.jpg");
        StandIn.submit(haze, "Haze");
        Picture uploading = localPicture(Picture.State.UPLOADED, false, 0);
        Picture submitting = localPicture(Picture.State.PROCESSED, true, 0);
        Loaded loaded = load(new FetchUnfinishedPicturesEvent(1, 20, false));
        com.quarolin.lite.manager.PictureManager.getInReviewPicturesSync(
                new com.quarolin.lite.events.FetchInReviewPicturesEvent(1, 20, false));

        UnfinishedPicturesOfflineManager unfinished = UnfinishedPicturesOfflineManager.getInstance();
        assertEquals(List.of(uploading.getId(), localId(mist)), ids(unfinished.getOfflinePictures(1, 20)));
        assertEquals(List.of(), ids(unfinished.getOfflinePictures(2, 20)));
        assertEquals(2, unfinished.getListCount());
        InReviewPicturesOfflineManager inReview = InReviewPicturesOfflineManager.getInstance();
        assertEquals(List.of(submitting.getId(), localId(haze)), ids(inReview.getOfflinePictures(1, 20)));

        // Offline, the Unfinished tab still lists the picture the server has not processed yet.
        StandIn.standInReachable(false);
        try {
            load(loaded, new FetchUnfinishedPicturesEvent(1, 20, false));
        } finally {
            StandIn.standInReachable(true);
        }
        assertEquals(List.of(uploading.getId(), localId(mist)), ids(loaded.events.get(1).getPictures()));
    }

    /** A picture as the app keeps it before the server has it in its lists. */
    private static Picture localPicture(Picture.State state, boolean submitted, int serverId) {
        Picture picture = new Picture();
        picture.setState(state);
        picture.setSubmitted(submitted);
        picture.setServerId(serverId);
        picture.setId(App.getInstance().getDatabase().updatePicture(false, picture));
        return picture;
    }

    private static int localId(int serverId) {
        return App.getInstance().getDatabase().getPictureByServerId(serverId).getId();
    }

    private static Loaded load(Object... requests) {
        return load(new Loaded(), requests);
    }

    private static Loaded load(Loaded loaded, Object... requests) {
        Bus bus = App.getInstance().getBus();
        bus.register(loaded);
        try {
            for (Object request : requests) {
                int before = loaded.events.size();
                bus.post(request);
                StandIn.idleUntil("list page", () -> loaded.events.size() > before);
            }
        } finally {
            bus.unregister(loaded);
        }
        return loaded;
    }

    private static List<Integer> serverIds(List<Picture> pictures) {
        List<Integer> ids = new ArrayList<>();
        for (Picture p : pictures) ids.add(p.getServerId());
        return ids;
    }

    private static List<Integer> ids(List<Picture> pictures) {
        List<Integer> ids = new ArrayList<>();
        for (Picture p : pictures) ids.add(p.getId());
        return ids;
    }
}
