package com.ats.tools.performance.proxy.recorder;

public class HarContent {
}
