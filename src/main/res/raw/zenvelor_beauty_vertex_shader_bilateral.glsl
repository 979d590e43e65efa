attribute vec4 aPosition;
attribute vec2 aTextureCoord;
uniform mat4 uPositionMatrix;
uniform vec2 uSingleStepOffset;
varying vec2 textureCoordinate;
varying vec2 blurCoordinates[9];
void main() {
    gl_Position = uPositionMatrix * aPosition;
    textureCoordinate = aTextureCoord;
    for (int i = 0; i < 9; i++) {
        float multiplier = float(i - 4);
        blurCoordinates[i] = aTextureCoord + uSingleStepOffset * multiplier;
    }
}
