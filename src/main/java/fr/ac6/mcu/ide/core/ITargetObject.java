package fr.ac6.mcu.ide.core;

/** A target one builds for and debugs: a board. */
public interface ITargetObject extends ITargetPart {
}
