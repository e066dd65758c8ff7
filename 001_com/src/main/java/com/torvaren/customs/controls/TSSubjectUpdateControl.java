package com.torvaren.customs.controls;

/**
 * Fills the fields of a subject (declarant, carrier ...) of a form from a subject classifier
 * record, as SynchronizeControl does for any component; subject controls such as
 * TDCarrierSubjectUpdateControl extend it.
 */
public class TSSubjectUpdateControl extends SynchronizeControl {
}
