package com.renvovel.knarfytrebil.player.module;

/**
 * Payload of the message log reply. No screen reads its fields yet, so it declares none; gson skips
 * the payload.
 */
public class ConsultationMessageLogPageCount {
}
