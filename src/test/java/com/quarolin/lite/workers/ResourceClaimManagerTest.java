package com.quarolin.lite.workers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResourceClaimManagerTest {

    @Test
    public void aClaimHoldsUntilItsOwnerReleasesItOrItExpires() throws Exception {
        ResourceClaimManager claims = ResourceClaimManager.getInstance();
        List<Integer> pictures = Arrays.asList(1, 2, 3);

        assertEquals(pictures, claims.claimPicturesForUpload(pictures, "run-a", 60000));
        // Held pictures are left out of another run's claim; only their owner releases them.
        assertEquals(Collections.singletonList(4), claims.claimPicturesForUpload(Arrays.asList(2, 3, 4), "run-b", 60000));

        claims.releasePictureUploadClaims(Collections.singletonList(1), "run-b");
        assertEquals(Collections.emptyList(), claims.claimPicturesForUpload(Collections.singletonList(1), "run-d", 60000));
        claims.releasePictureUploadClaims(Collections.singletonList(1), "run-a");
        assertEquals(Collections.singletonList(1), claims.claimPicturesForUpload(Collections.singletonList(1), "run-d", 60000));

        // Kinds of work claim separately.
        assertEquals(Arrays.asList(2, 3), claims.claimPicturesForDelete(Arrays.asList(2, 3), "delete", 60000));
        assertEquals(Arrays.asList(2, 3), claims.claimModelsForUpload(Arrays.asList(2, 3), "models", 60000));

        // A run that died leaves claims that expire.
        assertEquals(Collections.singletonList(9), claims.claimPicturesForUpload(Collections.singletonList(9), "dead", 1));
        Thread.sleep(5);
        claims.expireStaleUploadClaims(System.currentTimeMillis());
        assertEquals(Collections.singletonList(9), claims.claimPicturesForUpload(Collections.singletonList(9), "next", 60000));
        assertEquals(Collections.emptyList(), claims.claimPicturesForDelete(Collections.singletonList(2), "other", 60000));
    }
}
