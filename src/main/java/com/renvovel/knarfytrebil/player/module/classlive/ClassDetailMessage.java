/*
 * Inherits all state and behaviour from LiveMessage unchanged, giving ClassDetailMessageData's
 * list its own element type.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

public class ClassDetailMessage extends LiveMessage{

}
