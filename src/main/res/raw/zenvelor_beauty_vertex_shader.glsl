attribute vec4 aPosition;
attribute vec2 aTextureCoord;
attribute vec2 aTextureCoord1;
attribute vec2 aTextureCoord2;
attribute vec2 aTextureCoord3;
uniform mat4 uPositionMatrix;
varying vec2 vTextureCoord1;
varying vec2 vTextureCoord2;
varying vec2 vTextureCoord3;
void main() {
    gl_Position = uPositionMatrix * aPosition;
    vTextureCoord1 = aTextureCoord1;
    vTextureCoord2 = aTextureCoord2;
    vTextureCoord3 = aTextureCoord3;
}
