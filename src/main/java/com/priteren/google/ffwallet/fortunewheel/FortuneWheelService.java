package com.priteren.google.ffwallet.fortunewheel;

import c.ad;

import e.a.f_2;
import e.a.s;

public interface FortuneWheelService {
    @f_2(a = "{manifestName}")
    e.b_2<ad> fetchManifest(@s(a = "manifestName") String name);
}
