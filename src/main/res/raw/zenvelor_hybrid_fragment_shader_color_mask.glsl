precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
uniform sampler2D uLastTexture;
uniform float thresholdSensitivity;
uniform float smoothing;
uniform vec3 colorToReplace;
void main() {
    vec4 overlay = texture2D(uTexture, vTextureCoord);
    vec4 base = texture2D(uLastTexture, vTextureCoord);
    float maskY = 0.2989 * colorToReplace.r + 0.5866 * colorToReplace.g + 0.1145 * colorToReplace.b;
    float maskCr = 0.7132 * (colorToReplace.r - maskY);
    float maskCb = 0.5647 * (colorToReplace.b - maskY);
    float Y = 0.2989 * overlay.r + 0.5866 * overlay.g + 0.1145 * overlay.b;
    float Cr = 0.7132 * (overlay.r - Y);
    float Cb = 0.5647 * (overlay.b - Y);
    float blendValue = 1.0 - smoothstep(thresholdSensitivity, thresholdSensitivity + smoothing, distance(vec2(Cr, Cb), vec2(maskCr, maskCb)));
    gl_FragColor = mix(overlay, base, blendValue);
}
