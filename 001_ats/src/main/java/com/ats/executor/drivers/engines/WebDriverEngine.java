package com.ats.executor.drivers.engines;

public class WebDriverEngine {
}
