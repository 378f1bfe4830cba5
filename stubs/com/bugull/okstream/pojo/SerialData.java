// Stand-in for the okstream serial library (not served by any registry): the base of every frame a parser gives.
package com.bugull.okstream.pojo;

public abstract class SerialData {
}
