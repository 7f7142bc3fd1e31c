package jp.syravia;

/**
 * Constants shared by the tile sources that implement it. They use none of its members.
 */
public interface MyConstants {
}
