package com.ats.tools.logger.levels;

public class AtsFailError extends Error {
}
