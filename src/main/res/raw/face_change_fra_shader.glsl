precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
uniform int need_operate;
uniform vec2 eyes[4];
uniform vec2 face_lite[15];
uniform float left_eyes_ratio;
uniform float right_eyes_ratio;
uniform float eyes_shape;
uniform float facelite_shape;
vec2 enlarge(vec2 coord, vec2 center, float radius, float strength) {
    float dist = distance(coord, center);
    if (dist < radius) {
        float weight = 1.0 - strength * (1.0 - smoothstep(0.0, radius, dist));
        return center + (coord - center) * weight;
    }
    return coord;
}
vec2 pull(vec2 coord, vec2 from, vec2 to, float radius, float strength) {
    float dist = distance(coord, from);
    if (dist < radius) {
        float weight = (1.0 - dist / radius) * strength;
        return coord - (to - from) * weight;
    }
    return coord;
}
void main() {
    vec2 coord = vTextureCoord;
    if (need_operate == 1) {
        float leftRadius = distance(eyes[0], eyes[1]) * left_eyes_ratio;
        float rightRadius = distance(eyes[2], eyes[3]) * right_eyes_ratio;
        coord = enlarge(coord, (eyes[0] + eyes[1]) * 0.5, leftRadius, eyes_shape);
        coord = enlarge(coord, (eyes[2] + eyes[3]) * 0.5, rightRadius, eyes_shape);
        vec2 chin = face_lite[7];
        for (int i = 0; i < 15; i++) {
            if (i != 7) {
                coord = pull(coord, face_lite[i], chin, distance(face_lite[i], chin) * 0.5, facelite_shape);
            }
        }
    }
    gl_FragColor = texture2D(uTexture, coord);
}
