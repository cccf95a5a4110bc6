package com.normevo.store787;

import android.os.Bundle;
import org.junit.Test;
import java.util.ArrayList;
import plobalapps.android.baselib.models.OrderDetail;
import plobalapps.android.baselib.utils.AppConfig;
import static org.junit.Assert.assertEquals;

public class TmpCouponCheck extends ShopTestBase {
    @Test
    public void removal() throws Exception {
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings"));
        CartJobsTest.add("p06", 0, 2);
        CartJobsTest.add("p22", 0, 1);
        CartJobsTest.logIn();
        Bundle b = new Bundle(); b.putString("TAG", "tag_apply"); b.putString("coupon", "save10");
        CartJobsTest.request(35, b);
        Bundle l = new Bundle(); l.putString("TAG", "list");
        ArrayList<OrderDetail> d = (ArrayList<OrderDetail>) CartJobsTest.request(27, l).getSerializable("list");
        assertEquals(3, d.size());
        Bundle r = new Bundle(); r.putString("TAG", "delete");
        Bundle reply = CartJobsTest.request(35, r);
        System.out.println("REPLY " + reply.getString("TAG") + " " + reply.getBoolean("REQUEST_STATUS") + " " + reply.getBoolean("remove_coupon_code"));
        d = (ArrayList<OrderDetail>) CartJobsTest.request(27, l).getSerializable("list");
        assertEquals(2, d.size());
    }
}
