attribute vec4 aPosition;
attribute vec2 aTextureCoord;
uniform mat4 uPositionMatrix;
uniform float texelWidthOffset;
uniform float texelHeightOffset;
varying vec2 blurCoordinates[5];
void main() {
    gl_Position = uPositionMatrix * aPosition;
    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);
    blurCoordinates[0] = aTextureCoord;
    blurCoordinates[1] = aTextureCoord + singleStepOffset * 1.407333;
    blurCoordinates[2] = aTextureCoord - singleStepOffset * 1.407333;
    blurCoordinates[3] = aTextureCoord + singleStepOffset * 3.294215;
    blurCoordinates[4] = aTextureCoord - singleStepOffset * 3.294215;
}
